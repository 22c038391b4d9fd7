/* Stand-in for the vendor's storage client library: OLAPDataSet, an MDX query on an OLAP server connection and its cell set. The OLAP stand-in computes no values: the cell set has the axes and members the query names, its cells are empty. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.EmptySet;
import com.ralnoro.iom.SASMDX.ICubeSet;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.InvalidMask;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.Axis;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.embedded.ResultSetMetadata;
import com.ralnoro.storage.olap.embedded.Tuple;
import com.ralnoro.storage.olap.embedded.TupleElement;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data set is connected to a session (an ISession given as connection) or to a server (an
 * IMDXServer, on which it opens its own session). While connected it holds the metadata row set of
 * the query's cube (_mdDataSet). Subclasses see the connection state in the protected fields.
 */
public class OLAPDataSet extends com.ralnoro.storage.olap.embedded.OLAPDataSet {
	/** Drops what a data set keeps of a server data set. */
	public static final class Cache {
		public void flush(OLAPDataSet dataSet, ICubeSet serverDataSet) {
			dataSet.setResultSet(null);
		}
	}

	protected Locale locale = Locale.getDefault();
	protected ISession _session;
	protected IMDXServer _connection;
	protected ICubeSet _mdDataSet;
	protected Cache cache = new Cache();
	protected boolean isConnected;
	protected boolean initialized;
	protected boolean close;

	public OLAPDataSet() {}

	/** A data set on the connection (an ISession or IMDXServer); the query runs when one is given. */
	public OLAPDataSet(Object connection, String query) throws OLAPException {
		setConnection(connection);
		if (query != null) executeQuery(query);
	}

	public OLAPDataSet(IMDXServer server, String query, int contextType) throws OLAPException {
		setConnection(server);
		setContextType(contextType);
		if (query != null) executeQuery(query);
	}

	public OLAPDataSet(ResultSet resultSet) {
		super(resultSet);
	}

	@Override
	public void setConnection(Object connection) throws OLAPException {
		super.setConnection(connection);
		_session = connection instanceof ISession ? (ISession) connection : null;
		_connection = connection instanceof IMDXServer ? (IMDXServer) connection : null;
		isConnected = false;
	}

	@Override
	public Locale getLocale() { return locale; }

	@Override
	public void setLocale(Locale locale) throws OLAPException { this.locale = locale; }

	@Override
	public MetadataInterface getDatabaseMetadata() throws OLAPException {
		MetadataInterface m = super.getDatabaseMetadata();
		if (m == null && getConnection() != null) setDatabaseMetadata(m = new Metadata(getConnection()));
		return m;
	}

	/** Opens the session (on a server connection) and the metadata row set of the cube. */
	private void connect(String cube) throws OLAPException {
		try {
			if (_session == null && _connection != null) _session = _connection.CreateSession(locale.toString());
			if (_session != null && cube != null) {
				if (_mdDataSet != null) _mdDataSet.Close();
				_mdDataSet = _session.CubeMetadata("", "", cube, new boolean[0]);
			}
			isConnected = true;
		} catch (GenericError | InvalidMask | EmptySet e) {
			throw new OLAPException(e, e.getMessage());
		}
	}

	/** Sets the query; this stand-in takes no query parameters (the callers pass none). */
	public void setQueryStatement(String query, Object parameters) throws OLAPException {
		setQueryStatement(query);
	}

	/** Sets the query; the labels of the label-to-name map are not shown by this stand-in. */
	public void setQueryStatement(String query, Object parameters, Map<String, String> labelNameMap) throws OLAPException {
		setQueryStatement(query);
	}

	/** Runs the query set by setQueryStatement. */
	public void executeQuery() throws OLAPException {
		executeQuery(getQueryStatement());
	}

	/** Reads the query's axes into the cell set and records what it names in the connection's metadata. */
	public void executeQuery(String query) throws OLAPException {
		if (query == null || query.trim().isEmpty()) throw new OLAPException("No MDX query to run.");
		setQueryStatement(query);
		MdxQuery q = new MdxQuery(query);
		if (q.axes.isEmpty()) throw new OLAPException("Not an MDX SELECT with axes: " + query);
		setCubeName(q.cube);
		connect(q.cube);
		ResultSetMetadata rsm = new ResultSetMetadata();
		int expected = 0;
		for (Map.Entry<Integer, List<List<String>>> axis : q.axes.entrySet()) {
			if (axis.getKey().intValue() != expected++) throw new OLAPException("The axes of the query skip a number: " + query);
			List<List<String>> tuples = axis.getValue();
			TupleInterface[] ts = new TupleInterface[tuples.size()];
			for (int t = 0; t < ts.length; t++) {
				List<String> members = tuples.get(t);
				TupleElementInterface[] es = new TupleElementInterface[members.size()];
				for (int e = 0; e < es.length; e++) {
					String unique = members.get(e);
					List<String> parts = MdxQuery.parts(unique);
					TupleElement te = new TupleElement(unique);
					te.setLabel(parts.isEmpty() ? unique : parts.get(parts.size() - 1));
					te.setUniqueLevelName(unique.lastIndexOf(".[") > 0 ? unique.substring(0, unique.lastIndexOf(".[")) : unique);
					te.setLevelDepth(Math.max(0, parts.size() - 2));
					te.setType(parts.size() > 0 && parts.get(0).equalsIgnoreCase("Measures") ? TupleElementType.MEASURE : TupleElementType.UNSPECIFIED);
					te.setMinimumCoordinate(t);
					te.setMaximumCoordinate(t);
					es[e] = te;
					Metadata.learn(getConnection(), q.cube, unique);
				}
				ts[t] = new Tuple(es);
			}
			rsm.addAxis(new Axis(axis.getKey().intValue(), new String[0], ts));
		}
		ResultSet rs = new ResultSet();
		rs.setResultSetMetadata(rsm);
		setResultSet(rs);
		initialized = true;
	}

	@Override
	public void close() throws OLAPException {
		super.close();
		try {
			if (_mdDataSet != null) _mdDataSet.Close();
			if (_session != null && _connection != null) _session.Close();
		} catch (GenericError e) {
			throw new OLAPException(e, e.getMessage());
		} finally {
			_mdDataSet = null;
			close = true;
			isConnected = false;
		}
	}
}

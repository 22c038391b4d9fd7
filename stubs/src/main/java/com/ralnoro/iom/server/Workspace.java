/* Stand-in for the vendor's compute (workspace) server: Workspace, the server object a workspace connection hands out (IWorkspace, with its locale, status and session control). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IUtilities;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMCommon.IServerLocale;
import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A workspace of the compute stand-in. Create one per connection ({@code new Workspace("name")}) and
 * hand it out as the connection's CORBA object; IWorkspaceHelper.narrow gives it back as IWorkspace.
 * It runs the code submitted to its language service (see {@link CodeRunner}) on the H2 database of
 * {@link ComputeDatabase}.
 */
public class Workspace extends ServerObject implements IWorkspace, IServerLocale, IServerStatus, ISessionControl {
	private final String _name;
	private final String _url;
	private final String _id = java.util.UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
	private final Map<String, String> _options = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, java.io.File> _filerefs = new java.util.HashMap<String, java.io.File>();
	private final LanguageService _language = new LanguageService(this);
	private final DataService _data = new DataService(this);
	private final Utilities _utilities = new Utilities(this);
	private Connection _connection;
	private boolean _closed;

	public Workspace(String name) {
		this(name, ComputeDatabase.url());
	}

	public Workspace(String name, String url) {
		_name = name;
		_url = url;
		_options.put("LOCALE", Locale.getDefault().toString());
		_options.put("ENCODING", "UTF-8");
		_options.put("VALIDVARNAME", "ANY");
	}

	public String getUrl() { return _url; }

	/** The workspace's own H2 connection (opened on first use). */
	synchronized Connection connection() throws GenericError {
		if (_closed) throw new GenericError("The workspace " + _name + " is closed.");
		try {
			if (_connection == null || _connection.isClosed()) _connection = ComputeDatabase.open(this);
			return _connection;
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	Map<String, String> options() { return _options; }

	/** The filerefs of the session (FILENAME statements): name (lower case) -> file. */
	Map<String, java.io.File> filerefs() { return _filerefs; }

	public String Name() { return _name; }

	public String UniqueIdentifier() { return _id; }

	public ILanguageService LanguageService() { return _language; }

	public IDataService DataService() { return _data; }

	public IUtilities Utilities() { return _utilities; }

	public synchronized void Close() throws GenericError {
		_closed = true;
		try {
			if (_connection != null) _connection.close();
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		} finally {
			_connection = null;
		}
	}

	/** A locale is valid when Java knows its language; the answer is its canonical form. */
	public String ValidateLocale(String locale) throws GenericError {
		Locale l = Locale.forLanguageTag(locale == null ? "" : locale.replace('_', '-'));
		if (l.getLanguage().isEmpty()) throw new GenericError("Invalid locale: " + locale);
		return l.toString();
	}

	public void ServerStatusGetInfo(StringSeqHolder info) throws GenericError {
		info.value = new String[] { "Name=" + _name, "UniqueIdentifier=" + _id, "Closed=" + _closed, "Database=" + _url };
	}

	/** Ends the session: the workspace closes. */
	public void Kill(int options) throws GenericError {
		Close();
	}

	@Override
	public String toString() { return "Workspace[" + _name + "=" + _id + "]"; }
}

/* Stand-in for the vendor's compute (workspace) server: DataService, the libraries (librefs) of a workspace, each a schema of the H2 database. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IDBMSConnection;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.ILibref;
import com.ralnoro.iom.SAS.IDataServicePackage.InvalidEngine;
import com.ralnoro.iom.SAS.IDataServicePackage.LibraryInUse;
import com.ralnoro.iom.SAS.IDataServicePackage.NoLibrary;
import com.ralnoro.iom.SAS.IDataServicePackage.NoWorkDeassign;
import com.ralnoro.iom.SAS.InvalidLName;
import com.ralnoro.iom.SAS.InvalidPName;
import com.ralnoro.iom.SAS.LNameNoAssign;
import com.ralnoro.iom.SAS.NoAccessMethod;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class DataService extends ServerObject implements IDataService {
	private final Workspace _workspace;

	DataService(Workspace workspace) {
		_workspace = workspace;
	}

	/** The librefs: every schema of the database but H2's own. */
	public void ListLibrefs(StringSeqHolder names) throws GenericError {
		List<String> out = new ArrayList<String>();
		try (Statement s = _workspace.connection().createStatement();
				ResultSet rs = s.executeQuery("select SCHEMA_NAME from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME not in ('INFORMATION_SCHEMA', 'PUBLIC') order by SCHEMA_NAME")) {
			while (rs.next()) out.add(rs.getString(1));
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
		names.value = out.toArray(new String[out.size()]);
	}

	boolean exists(String libref) throws GenericError {
		try (PreparedStatement ps = _workspace.connection().prepareStatement("select 1 from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = ?")) {
			ps.setString(1, libref.toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
	}

	public ILibref UseLibref(String name) throws GenericError, InvalidPName, NoLibrary {
		if (name == null || !exists(name)) throw new NoLibrary("Libref " + name + " is not assigned.");
		return new Libref(_workspace, name.toUpperCase(Locale.ROOT));
	}

	/** Assigns a library: its schema is created when it is not there. The engine and path are recorded only. */
	public ILibref AssignLibref(String name, String engine, String physicalName, String options)
			throws GenericError, InvalidLName, InvalidPName, NoAccessMethod, LNameNoAssign, InvalidEngine, NoLibrary {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,7}")) throw new InvalidLName("Invalid libref: " + name);
		if (engine != null && !engine.isEmpty() && !engine.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new InvalidEngine("Invalid engine: " + engine);
		try (Statement s = _workspace.connection().createStatement()) {
			s.execute("create schema if not exists \"" + name.toUpperCase(Locale.ROOT) + "\"");
		} catch (SQLException e) {
			throw new LNameNoAssign(e.getMessage());
		}
		return new Libref(_workspace, name.toUpperCase(Locale.ROOT));
	}

	/** WORK stays; another library must be assigned. Its tables are the database's and stay too. */
	public void DeassignLibref(String name) throws GenericError, NoWorkDeassign, LibraryInUse, NoLibrary {
		if ("WORK".equalsIgnoreCase(name)) throw new NoWorkDeassign("The WORK library cannot be deassigned.");
		if (name == null || !exists(name)) throw new NoLibrary("Libref " + name + " is not assigned.");
	}

	/** A connection for queries; the engine SQLVIEW (the server's own SQL) is the one there is. */
	public IDBMSConnection ConnectToDBMS(String engine, String options, IntHolder warning, StringHolder warningMessage) throws GenericError {
		if (!"SQLVIEW".equalsIgnoreCase(engine)) throw new GenericError("Engine not available: " + engine);
		warning.value = 0;
		warningMessage.value = "";
		return new DBMSConnection(_workspace);
	}
}

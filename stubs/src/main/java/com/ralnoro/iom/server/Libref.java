/* Stand-in for the vendor's compute (workspace) server: Libref, one library (a schema of the H2 database). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SAS.ILibref;
import com.ralnoro.iom.SAS.ILibrefPackage.NoMember;
import com.ralnoro.iom.SAS.InvalidPassword;
import com.ralnoro.iom.SAS.NoReplace;
import com.ralnoro.iom.SASIOMDefs.DateTimeHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class Libref extends ServerObject implements ILibref {
	private final Workspace _workspace;
	private final String _name;

	Libref(Workspace workspace, String name) {
		_workspace = workspace;
		_name = name;
	}

	public String Name() { return _name; }

	/** The tables and views of the library. */
	public void ListDataSets(StringSeqHolder names) throws GenericError {
		List<String> out = new ArrayList<String>();
		try (PreparedStatement ps = _workspace.connection().prepareStatement("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? order by TABLE_NAME")) {
			ps.setString(1, _name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) out.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
		names.value = out.toArray(new String[out.size()]);
	}

	/** Opens a table of the library for reading. Dates are not kept by H2: both are 0. */
	public IDataSet OpenDataSet(int flags, String name, String options, String[] passwords, StringHolder label, StringHolder type,
			DateTimeHolder dateCreated, DateTimeHolder dateModified, IntHolder recordLength, StringHolder compressionRoutine, IntHolder bookmarkLength,
			IntHolder logicalRecordCount, IntHolder physicalRecordCount, IntHolder attributes) throws GenericError, InvalidPassword, NoMember, NoReplace {
		// The flags, options and passwords are not read, so InvalidPassword and NoReplace are
		// never thrown here, whereas the real server checks the passwords of protected data sets.
		String table = name.toUpperCase(Locale.ROOT);
		try (PreparedStatement ps = _workspace.connection().prepareStatement("select TABLE_TYPE, REMARKS from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_NAME = ?")) {
			ps.setString(1, _name);
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) throw new NoMember("Member " + _name + "." + table + " does not exist.");
				type.value = "VIEW".equals(rs.getString(1)) ? "VIEW" : "DATA";
				label.value = rs.getString(2) == null ? "" : rs.getString(2);
			}
		} catch (SQLException e) {
			throw new GenericError(e.getMessage());
		}
		DataSet ds = new DataSet(_workspace, "select * from \"" + _name + "\".\"" + table + "\"");
		dateCreated.value = 0;
		dateModified.value = 0;
		compressionRoutine.value = "";
		bookmarkLength.value = 0;
		attributes.value = 0;
		recordLength.value = ds.recordLength();
		logicalRecordCount.value = ds.rowCount();
		physicalRecordCount.value = logicalRecordCount.value;
		return ds;
	}
}

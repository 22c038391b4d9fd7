package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.descriptor.BWDataModelItemImpl;
import com.ralnoro.sap.shared.macrocodegen.BWMacroCodegen;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * BW details for the warehouse dialogs (tables, InfoObjects and data model of an InfoCube or ODS),
 * besides the table rows and columns of AbstractSourceDesignerDAL. Each lookup submits the code
 * that BWMacroCodegen generates, which writes its result into a WORK table and its status into
 * work.BWRCTAB; a non-zero return code becomes a WsAppServerFailException with the message of the
 * macro's message code. As the warehouse dialogs call it, the boolean after the object name tells
 * an InfoCube (true) from an ODS (false).
 */
public class BWDetailDataAccessLayer extends AbstractSourceDesignerDAL implements IBWDetailDataAccessLayer
{
	/** The WORK table the generated code writes its return code into. */
	public static final String RC_TABLE = "BWRCTAB";
	/** The WORK tables holding the results. */
	public static final String ODS_NAME_TABLE = "BWODSNAME";
	public static final String TABLES_TABLE = "BWTABLES";
	public static final String INFOOBJECTS_TABLE = "BWIOBJS";
	public static final String DATAMODEL_TABLE = "BWDATAMODEL";

	public String getODSName(String intName) throws WsAppServerFailException, WsAppServerCodeException, MdException, RemoteException
	{
		StringBuffer buf = new StringBuffer(1000);
		BWMacroCodegen.readMacroCodeTemplate(buf, BWMacroCodegen.getUtilTemplateName());
		BWMacroCodegen.readMacroCodeTemplate(buf, BWMacroCodegen.getRsdGetNameTemplateName());
		BWMacroCodegen.genDatasetDeleteStmt("work", ODS_NAME_TABLE, buf);
		buf.append("%rsdgetname(bwmetalib=").append(getSAPMetaLibRef())
		   .append(", objType=ODS, intname=").append(intName)
		   .append(", out=work.").append(ODS_NAME_TABLE)
		   .append(", return=").append(RC_TABLE).append(");\n");
		try
		{
			List rows = (List)submitAndRead(buf.toString(), ODS_NAME_TABLE)[1];
			// one row: the external name; none: the name is not known
			return rows.isEmpty() ? null : (String)((List)rows.get(0)).get(0);
		}
		catch (SQLException e)
		{
			throw new WsAppServerFailException(e.toString());
		}
	}

	public Object[] getListOfTables(String externalName, boolean isInfoCube) throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException
	{
		// an InfoCube's fact tables also get one row per key figure
		String code = isInfoCube
				? BWMacroCodegen.genBWInfoCubeListOfTablesCode(getSAPMetaLibRef(), externalName, "work", TABLES_TABLE, RC_TABLE)
				: BWMacroCodegen.genBWListOfTablesCode(getSAPMetaLibRef(), externalName, false, "work", TABLES_TABLE, RC_TABLE);
		return submitAndRead(code, TABLES_TABLE);
	}

	public Object[] getListOfInfoObjects(String externalName, boolean isInfoCube) throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException
	{
		return submitAndRead(BWMacroCodegen.genBWListOfInfoObjectsCode(getSAPMetaLibRef(), externalName, isInfoCube, "work", INFOOBJECTS_TABLE, RC_TABLE), INFOOBJECTS_TABLE);
	}

	/**
	 * @param withFieldNames whether the items carry the SAP field name of their column
	 * @return BWDataModelItemDescriptor items sorted by dimension, InfoObject and attribute, as
	 * ModelTreeBuilder needs them
	 */
	public List getDataModel(String externalName, boolean isInfoCube, boolean withFieldNames) throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException
	{
		String code = BWMacroCodegen.genBWDataModelCode(getSAPMetaLibRef(), externalName, isInfoCube, withFieldNames, "work", DATAMODEL_TABLE, RC_TABLE);
		m_server.submitSASCode(code);
		checkReturnCode();
		List rc = new ArrayList();
		ResultSet rs = null;
		try
		{
			String stmt = new StringBuffer().append("select dimension, iobjnm, type, attribute, attrtype, dimtext, txtlg, attrtext")
					.append(withFieldNames ? ", fieldname" : "")
					.append(" from work.").append(DATAMODEL_TABLE).append(" order by dimension, iobjnm, attribute").toString();
			Workspace.getDefaultLogger().debug(stmt);
			rs = m_server.submitSQLStatement(stmt);
			while (rs.next())
			{
				rc.add(new BWDataModelItemImpl(str(rs, 1), str(rs, 2), str(rs, 3), str(rs, 4), str(rs, 5), str(rs, 6), str(rs, 7), str(rs, 8),
						withFieldNames ? str(rs, 9) : null));
			}
		}
		finally
		{
			R3SDUtil.closeResultSet(rs);
		}
		return rc;
	}

	/** A missing (null) value reads as blank, as the server gives it. */
	private static String str(ResultSet rs, int col) throws SQLException
	{
		String s = rs.getString(col);
		return s == null ? "" : s.trim();
	}

	/**
	 * Submits the code, checks its return code and reads the result table.
	 * @return the column names (String[]) and the rows (List of Lists of trimmed strings)
	 */
	protected Object[] submitAndRead(String code, String outTab) throws WsAppServerFailException, WsAppServerCodeException, SQLException
	{
		m_server.submitSASCode(code);
		checkReturnCode();
		ResultSet rs = null;
		try
		{
			String stmt = "select * from work." + outTab;
			Workspace.getDefaultLogger().debug(stmt);
			rs = m_server.submitSQLStatement(stmt);
			ResultSetMetaData meta = rs.getMetaData();
			String[] cols = new String[meta.getColumnCount()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = meta.getColumnName(i + 1);
			List rows = new ArrayList();
			while (rs.next())
			{
				List row = new ArrayList(cols.length);
				for (int i = 1; i <= cols.length; i++)
					row.add(str(rs, i));
				rows.add(row);
			}
			return new Object[] { cols, rows };
		}
		finally
		{
			R3SDUtil.closeResultSet(rs);
		}
	}

	/**
	 * Reads work.BWRCTAB: a first row with a non-zero return code fails with the catalogue
	 * message of its message code, or else the macro's own message.
	 */
	protected void checkReturnCode() throws WsAppServerFailException
	{
		ResultSet rs = null;
		try
		{
			rs = m_server.submitSQLStatement("select returncode, msgcode, message from work." + RC_TABLE);
			if (rs.next() && rs.getInt(1) != 0)
			{
				String message = str(rs, 3);
				String text = BWMacroCodegen.getErrorMessage(str(rs, 2), message);
				throw new WsAppServerFailException((text == null || text.trim().length() == 0) ? message : text);
			}
		}
		catch (SQLException e)
		{
			throw new WsAppServerFailException(e.toString());
		}
		finally
		{
			R3SDUtil.closeResultSet(rs);
		}
	}
}

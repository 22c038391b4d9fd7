package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.macrocodegen.BWMacroCodegen;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Submits generated BW metadata extraction code and turns the return code table it writes into an
 * exception on failure.
 */
public class BWExtractDataAccessLayer extends AbstractBaseDataAccessLayer {

	/**
	 * Extracts the metadata for the given InfoCube
	 * @param infoCubeName  external InfoCube name 
	 * @param isMerge 		If <code>true</code> the extraction runs in merge mode
	 * @param saveCodeFile  File to save generated SAS code into
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server
	 * failed or the SAS code reported an error.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws MdException
	 * @throws RemoteException
	 */
	public void extractMetaData(
		String		infoCubeName,
		boolean		isMerge,
		File		saveCodeFile) 
			throws WsAppServerFailException, WsAppServerCodeException, MdException,
						RemoteException 
	{
		// The generated code writes its status into work.RETURNCODETAB, which executeCode reads
		// back. Both overloads use this same name.
		String rcTabName="RETURNCODETAB";
		// The merge flag is passed to the code generator as 'Y' or 'N'.
		String stmt = BWMacroCodegen.genBWExtractCode(
				getSAPLib(),getSAPMetaLib(),getSAPLanguage(),
				(isMerge?'Y':'N'),
				infoCubeName, 
				rcTabName);
		executeCode(stmt, rcTabName, saveCodeFile);
	}
	
	
	/**
	 * Extract the metadata for the selected kinds of objects
	 * @param inclTabs      Extract tables
	 * @param inclFields    Extract fields
	 * @param inclMetaTabs  Extract tables describing current SAP Engine Library tables
	 * @param inclInfoObjs  Extract InfoObjects
	 * @param isMerge 		If <code>true</code> the extraction runs in merge mode
	 * @param saveCodeFile  File to save generated SAS code into
	 * @throws WsAppServerFailException Thrown if the submit to the SAS application server
	 * failed or the SAS code reported an error.
	 * @throws WsAppServerCodeException Thrown if the execution of the SAS code failed.
	 * @throws MdException
	 * @throws RemoteException
	 */
	public void extractMetaData(
			boolean inclTabs,
			boolean inclFields,
			boolean inclMetaTabs,
			boolean inclInfoObjs,
			boolean	isMerge,
			File	saveCodeFile) 
				throws WsAppServerFailException, WsAppServerCodeException, MdException,
						RemoteException 
	{
		String rcTabName="RETURNCODETAB";
		String stmt = BWMacroCodegen.genBWExtractCode(
				getSAPLib(),getSAPMetaLib(),getSAPLanguage(),
				(isMerge?'Y':'N'),
				inclTabs,
				inclFields,
				inclMetaTabs,
				inclInfoObjs, 
				rcTabName);
		executeCode(stmt,rcTabName, saveCodeFile);
	}
	
	/**
	 * The code is written to the file before it is submitted, so it is saved even when the submit
	 * fails. Nothing is written when saveCodeFile is null.
	 */
	protected void executeCode( String stmt, String rcTab, File saveCodeFile) 
		throws WsAppServerFailException, WsAppServerCodeException {

			writeCodeFile(saveCodeFile, stmt);
			m_server.submitSASCode(stmt);
			ResultSet rs = null;
			try{
				String sStmt = new StringBuffer().append("select returncode, msgcode, message from work.").append(rcTab).toString();
				Workspace.getDefaultLogger().debug( sStmt );
				rs = m_server.submitSQLStatement( sStmt);
				// Only the first row is checked. No row, or a return code of 0, counts as success.
				if(rs.next() && rs.getInt("RETURNCODE") != 0) {
					// the SAS code reported an error
					String message = rs.getString("MESSAGE");
					if(message != null) message = message.trim(); 
					// first we try to get a corresponding message from the message catalogue
					String excMessage = null;

					// A message from the catalogue takes precedence, and the message from the SAS
					// code is the fallback.
					excMessage = BWMacroCodegen.getErrorMessage(rs.getString("MSGCODE").trim(), message);

					// if no suitable message was found in the catalogue we use the message
					// generated in the SAS code
					if(excMessage == null || excMessage.trim().length() == 0) excMessage = message;  
					throw new WsAppServerFailException(excMessage);
				}
			}
			catch (SQLException e)
			{
				// SQL errors while reading the return code table are reported as
				// WsAppServerFailException, so callers handle a single failure type.
				throw new WsAppServerFailException(e.toString());
			}
			finally {
				R3SDUtil.closeResultSet(rs);
			}
	}

}

/*
 * Adds table browsing to the base layer. getTableContent reads up to obs rows of a table in the
 * engine library and returns its column names and trimmed cell strings. getColumnMetadata builds
 * one column descriptor per field. When the context reports no metadata library, it reads the
 * descriptors from dictionary tables in the engine library; otherwise it reads them from the
 * fields table in the metadata library. Both methods submit through the inherited m_server and
 * close their result set in a finally block. They therefore need the server and the wizard context
 * set, and the SQL connection open.
 */
package com.ralnoro.sap.shared.dal;

import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.descriptor.SAPColumnDescImpl;
import com.ralnoro.sap.shared.descriptor.SAPColumnDescriptor;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AbstractSourceDesignerDAL 
				extends AbstractBaseDataAccessLayer 
				implements ITableDetailDataAccessLayer
{
	public AbstractSourceDesignerDAL()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ITableDetailDataAccessLayer#getTableContent(java.lang.String, int)
	 */
	public Object[] getTableContent(String table, int obs) 
		throws WsAppServerFailException, SQLException, RemoteException
    {
		// rc[0] becomes a String[] of column names and rc[1] a List of row Lists.
		Object rc[] = new Object[2];
        ResultSet rs = null;
        table = table.trim();
        
        int i;
        // table names that are not plain SAS names (e.g. containing '/') are passed as name literals
        if( !table.matches("[A-Za-z_][A-Za-z0-9_]*") )
        	table = new StringBuffer().append("'").append(table.replace("'", "''")).append("'n").toString();
			
        // Example: table "A/B" with obs 10 gives SELECT * FROM <engine libref>.'A/B'n (obs = 10).
        // The obs option limits the rows read.
        String stmt = new StringBuffer().append("SELECT * FROM ").append(
				getSAPLibRef()).append(".").append(table).append(" (obs = ").append(obs).append(
						")").toString();
        try {
            Workspace.getDefaultLogger().debug( stmt );
            rs = m_server.submitSQLStatement( stmt );
            ResultSetMetaData meta = rs.getMetaData();
            i = meta.getColumnCount();
            String colnames[] = new String[i];
            // JDBC column indexes start at 1, so column i fills colnames[i-1]. The loop runs from
            // the last column down.
            for( i = colnames.length; i > 0; i-- ) {
                colnames[i-1] = meta.getColumnName( i );
            }
            rc[0] = colnames;
            // obs is only the initial capacity. A negative obs makes ArrayList throw
            // IllegalArgumentException here, after the query has already run.
            rc[1] = new ArrayList(obs);

            while( rs.next() ) {
                List row = new ArrayList(colnames.length);
                for( i = 1; i <= colnames.length; i++ ) {
                	// Null cells become "" and all other cells are trimmed.
                	if( rs.getString( i ) == null)
                		row.add("");
                	else
                		row.add(rs.getString( i ).trim());
                }

                ((List)rc[1]).add( row );
            }
        } finally { 
            R3SDUtil.closeResultSet( rs );
        }

        return rc;
    }
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ITableDetailDataAccessLayer#getColumnMetadata(java.lang.String)
	 */
	public List getColumnMetadata( String table ) 
		throws WsAppServerFailException, SQLException, RemoteException
    {
        // Filled with SAPColumnDescImpl objects in fldoffs order.
        List rc = new ArrayList(20);
        ResultSet rs = null;
        table = table.trim();
        // table name as used inside quoted SQL literals
        String tableLiteral = table.replace("'", "''");
        
        StringBuffer stmt = new StringBuffer(1000);
        
		// Without a metadata library, the descriptors come straight from the dictionary tables in
		// the engine library.
		if( ! m_sapCtx.isMetadataAvailable() ) {
					
			String libref = m_sapCtx.getSAPEngineLibref();
			// The two SELECTs cover the two cases. Fields with an empty rollname take their text
			// from dd03t by field name, and the others take it from dd04t by rollname. Both use
			// the context language and as4local 'A', keep only the listed table classes and drop
			// .INCLUDE rows. The left joins keep fields that have no text. The aliases match the
			// other branch so that one reading loop serves both.
			stmt.append("Select p.tabname as TableName, p.fieldname as FieldName, ")
					.append("R.ddtext as FieldText, p.datatype as FieldFormat, p.inttype as fldafmt, ")
			        .append("p.keyflag, p.decimals as flddec,  ")
					.append("p.intlen as flddblen, p.leng as fldmlen,  ")
					.append("p.position as fldoffs, ")
					.append("p.adminfield as adminfie,   ")
					.append(" p.rollname as rollname  ")
					.append("from ").append(libref).append(".dd03l as P ")
					.append("Inner Join ")
					.append(libref).append(".DD02L as R3T on R3T.TABNAME = P.TABNAME  ")
					.append("           and r3t.as4local = p.as4local ")
					.append("left Join ")
					.append(libref).append(".dd03t as R on R.tabname    = P.tabname    ")
					.append("            and R.fieldname  = P.fieldname    ")
					.append("          and R.ddlanguage = '").append(getSAPLanguage()).append("' ")
					.append("          and R.as4local   = P.as4local ")
					.append("where p.as4local='A' and p.rollname eq ''  ")
					.append("and r3t.tabclass in ('CLUSTER','POOL','TRANSP','VIEW') ")
					.append(" and p.fieldname ne '.INCLUDE' ")
					.append(" and r3t.tabname eq '").append(tableLiteral).append("'")
					.append(" union ")
					.append("Select p.tabname as TableName, p.fieldname as FieldName, ")
					.append("R.ddtext as FieldText, p.datatype as FieldFormat, p.inttype as fldafmt, ")
					.append(" p.keyflag, p.decimals as flddec,  ")
					.append("p.intlen as flddblen, p.leng as fldmlen, ")
					.append("p.position as fldoffs,  ")
					.append("p.adminfield as adminfie, ")
					.append(" p.rollname as rollname ")
					.append("from ").append(libref).append(".dd03l as P ")
					.append("inner join ")
					.append(libref).append(".dd02l as r3t on r3t.tabname = p.tabname  ")
					.append("and r3t.as4local = p.as4local ")
					.append("left Join ")
					.append(libref).append(".dd04t as R on R.rollname   = P.rollname ")
					.append("          and R.ddlanguage = '").append(getSAPLanguage()).append("' ")
					.append("and R.as4local   = P.as4local ")
					.append("where p.as4local = 'A' and P.ROLLNAME ne ''  ")
					.append(" and r3t.tabclass in ('CLUSTER','POOL','TRANSP','VIEW') ")
					.append(" and r3t.tabname eq '").append(tableLiteral).append("' ")
					.append(" and p.fieldname ne '.INCLUDE' order by fldoffs ");
					
		} else {
			// Reads the fields table that was already built in the metadata library, keeping the
			// same twelve columns in the same order.
			stmt.append("Select tabname as TableName, fldname as FieldName, ")
			   	.append(" fldtext as FieldText, fldfmt as FieldFormat, fldafmt, keyflag, flddec,")
			   	.append(" flddblen, fldmlen, fldoffs, adminfie, rollname  from ")
			   	.append(m_sapCtx.getSAPMetaLibref()).append(".fields where tabname eq '")
			   	.append(tableLiteral).append("' and fldname ne '.INCLUDE' order by fldoffs  ");
		}
            
        try {
        	Workspace.getDefaultLogger().debug( stmt );
            rs = m_server.submitSQLStatement( stmt.toString() );
            // Columns are read by position: table, field, text, format, fldafmt, keyflag, flddec,
            // flddblen, fldmlen, fldoffs, adminfie, rollname. Each value is trimmed before it goes
            // into the descriptor.
            while( rs.next() ) {
                SAPColumnDescriptor row = new SAPColumnDescImpl(
                        rs.getString( 1 ).trim(),
                        rs.getString( 2 ).trim(),
                        rs.getString( 3 ).trim(),
                        rs.getString( 4 ).trim(),
                        rs.getString( 5 ).trim(),
                        rs.getString( 6 ).trim(),
                        rs.getString( 7 ).trim(),
                        rs.getString( 8 ).trim(),
                        rs.getString( 9 ).trim(),
                        rs.getString( 10 ).trim(),
                        rs.getString( 11 ).trim(),
                        rs.getString( 12 ).trim() );
                rc.add( row );
            }
        } finally {
            // The result set is closed even when the query or a row fails.
            R3SDUtil.closeResultSet( rs );
        }
        return rc;
    }

}

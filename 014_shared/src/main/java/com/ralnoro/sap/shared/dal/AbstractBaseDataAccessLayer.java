/*
 * Gives SAP wizards their access to a SAS application server and to the metadata repository.
 * Callers inject four collaborators through the setters: the server, the wizard context, the
 * repository and the object store. setAppServer and setSAPContext must come before
 * initializeAppServer or the library assignments, and setMdObjectStore and setRepository before
 * the metadata lookups. Most server queries submit SAS code that builds a WORK table, then read
 * that table back with SQL on the same server. The library helpers read the context on every call
 * and cache nothing. writeCodeFile lets subclasses save generated code to disk.
 */
package com.ralnoro.sap.shared.dal;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.rio.MVAResultSet;
import com.ralnoro.sap.shared.R3SDUtil;
import com.ralnoro.sap.shared.SAPWizardContext;
import com.ralnoro.sap.shared.descriptor.BrowseMetadataImpl;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsAppServerLibraryException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractBaseDataAccessLayer 
                                implements IDataAccessLayer,ISAPDetailDataAccessLayer{
	/**
	 * This layer owns the server: setAppServer disposes the previous one. Every SAS and SQL
	 * submission in this class and its subclasses goes through it.
	 */
	protected WsAppServer m_server;
	/**
	 * Supplies the librefs, the library objects and the language. Until setSAPContext is called,
	 * every library helper below throws NullPointerException.
	 */
	protected SAPWizardContext m_sapCtx;
	protected CMetadata m_repository;
	protected MdObjectStore m_store;
	
	protected AbstractBaseDataAccessLayer()
	{		
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#setAppServer(com.ralnoro.workspace.WsAppServer)
	 */
	public void setAppServer(WsAppServer server)
	{
		// Handing in the current instance again must not dispose a server that is still in use.
		if( server== m_server)
			return;
		
		// The old server is disposed before it is replaced, and passing null still disposes it.
		// Callers must not keep using a server after replacing it.
		if( m_server != null) {
			m_server.dispose();
		}
		
		m_server = server;
	}
	
	public WsAppServer getAppServer()
	{
		return m_server;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#setSAPContext(com.ralnoro.sap.shared.SAPWizardContext)
	 */
	public void setSAPContext(SAPWizardContext ctx)
	{
		m_sapCtx = ctx;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#setRepository(com.ralnoro.metadata.remote.CMetadata)
	 */
	public void setRepository(CMetadata repository)
	{
		m_repository = repository;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#setMdObjectStore(com.ralnoro.metadata.remote.MdObjectStore)
	 */
	public void setMdObjectStore(MdObjectStore store)
	{
		m_store = store;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#initializeAppServer()
	 */
	public void initializeAppServer() throws WsAppServerFailException, WsAppServerCodeException
	{
        // A session is opened only when it is not already open, so calling this method more than
        // once does not reopen anything.
        if ( ( getAppServer() != null ) && !getAppServer().isSASCodeSessionOpen() ) {
            getAppServer().openSASCodeSession();
        }
        if ( ( getAppServer() != null ) && !getAppServer().isSQLConnectionOpen() ) {
            getAppServer().openSQLConnection();
        }
        
        // Declares the global macro variable rc. It also sets nosyntaxcheck so that a SAS error
        // does not stop later submissions in the same session.
        getAppServer().submitSASCode("options nosyntaxcheck; %global rc;" );
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#assignSAPLibrary()
	 */
	public void assignSAPLibrary() throws WsAppServerFailException, 
	WsAppServerLibraryException,WsAppServerCodeException, 
	RemoteException, MdException 
	{
		// The libref is cleared first so that assigning it again works even while it is bound, for
		// example to a library from an earlier context.
		m_server.clearLibref(getSAPLib().getLibref());
    	m_server.assignLibref(getSAPLib());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.IDataAccessLayer#assignSAPMetadataLibrary()
	 */
	public void assignSAPMetadataLibrary() throws WsAppServerFailException, 
	WsAppServerLibraryException,WsAppServerCodeException, 
	RemoteException, MdException 
	{
		m_server.clearLibref(getSAPMetaLib().getLibref());
    	m_server.assignLibref(getSAPMetaLib());
	}


	/**
	 * Each helper from here down delegates to m_sapCtx at call time, so a new context takes effect
	 * at once.
	 */
	protected String getSAPMetaLibRef() throws RemoteException
	{
		return m_sapCtx.getSAPMetaLibref();
	}

	protected String getSAPLibRef() throws RemoteException
	{
		return m_sapCtx.getSAPEngineLibref();
	}

	protected String getSAPLanguage()
	{
		return m_sapCtx.getLANG();
	}

	protected SASLibrary getSAPLib()
	{
		return m_sapCtx.getSAPEngineLibrary();
	}

	protected SASLibrary getSAPMetaLib()
	{
		return m_sapCtx.getSAPMetaLibrary();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ISAPDetailDataAccessLayer#getListOfSASBaseLibraries()
	 */
	public List getListOfSASBaseLibraries() throws ServiceException, 
	MdException, RemoteException
	{
		List lObjects = null;
		List lRetObjects = new ArrayList();
		// Searches through the authentication server of the current user context, not through
		// m_repository or m_store.
		ServerInterface server = Workspace.getWorkspace().getUserContext().getAuthServer();
		
		// define a filter
		Filter filter = new Filter( "PublicType", 0, "Library");
		FilterComponent filterComp = new FilterComponent( "Engine", 0, "BASE");
		filter.getFilterComponent().addComponent( filterComp);
		filter.setType( "SASLibrary");
		filter.setOMRTemplate( "<Templates><SASLibrary/></Templates>");
		lObjects = server.browseSearch( filter);
		
		// Each hit becomes a new BrowseMetadataImpl that holds only its name, description and
		// repository id. No hits gives an empty list.
		Iterator iterObjects  = lObjects.iterator();
		while(iterObjects.hasNext())
		{
			BrowseMetadataInterface browseObj = (BrowseMetadataInterface)iterObjects.next();
			lRetObjects.add(new BrowseMetadataImpl(browseObj.getName(), browseObj.getDescription(), browseObj.getReposId()));		
		}
		return lRetObjects;
		
	}
	
	public SASLibrary getLibraryObject(String name, String id) throws MdException, RemoteException
	{
        // Creates the library object in m_store under the given name and id. It then loads its
        // UsingPackages association at all depths before returning it.
        SASLibrary mdLibrary = (SASLibrary) Workspace.getMdFactory().createComplexMetadataObject( m_store, name, "SASLibrary", id );
		List lComplexObjs = new ArrayList();
		lComplexObjs.add("UsingPackages");
		// OMI load flags
		int iOptions = 264;
		
		Workspace.getMdFactory().getOMIUtil().getMetadataAllDepths( mdLibrary, null, lComplexObjs, null, iOptions );
		return mdLibrary;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ISAPDetailDataAccessLayer#getListOfSAPDeployedComponents()
	 */
	public List getListOfSAPDeployedComponents() throws MdException, RemoteException
	{
		List rc = new ArrayList();

		// Keeps only ServerComponent objects whose PRODUCTNAME is SAPR3, searched within
		// m_repository.
		String options = "<XMLSELECT Search=\"@PRODUCTNAME='SAPR3'\"/>";
		rc.addAll(Workspace.getMdFactory().getOMIUtil().getMetadataObjectsSubset(m_store,
						m_repository.getFQID(), "ServerComponent", 
						8328, options));
		
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ISAPDetailDataAccessLayer#getMetaDataExistence(com.ralnoro.metadata.remote.SASLibrary)
	 */
	public boolean[] getMetaDataExistence( SASLibrary metaLib ) 
		throws WsAppServerFailException, WsAppServerCodeException, 
		SQLException, RemoteException
    {
        // All five flags start false and become true only when a matching member is found. The
        // indexes are 0 TABLES, 1 FIELDS, 2 DM, 3 ET and 4 INFOOBJECTS.
        boolean rc[] = new boolean[5];
        Arrays.fill(rc, false);
        
        StringBuffer stmt = new StringBuffer(150);
        // PROC CONTENTS on _all_ writes one row per variable of every member in the library into
        // work.tmpFil1.
        stmt.append("proc contents data=").append(metaLib.getLibref())
            .append("._all_ short noprint nodetails out=work.tmpFil1;\n")
            .append("run;\n");
        String stmtStr = stmt.toString();
        

        MVAResultSet resultSet = null;
        try {
            Workspace.getDefaultLogger().debug( new StringBuffer().append("Check Metadata Existence: ")
            										.append(stmtStr).toString());
            
            m_server.submitSASCode( stmtStr );
            // DISTINCT is needed because each member appears once per variable. Example: a library
            // holding TABLES and FIELDS gives two rows, and the result is {true, true, false,
            // false, false}.
            stmtStr = "select distinct(memname) from work.tmpFil1";
            Workspace.getDefaultLogger().debug( stmtStr );
            resultSet = m_server.submitSQLStatement( stmtStr );
            while( resultSet.next() ) {
                // Names are trimmed and compared without regard to case. Members other than these
                // five are ignored.
                String dataset = resultSet.getString( "MEMNAME" ).trim();
                if(dataset.compareToIgnoreCase("TABLES") == 0)
                	rc[0] = true;
                else if(dataset.compareToIgnoreCase("FIELDS") == 0)
                	rc[1] = true;
                else if(dataset.compareToIgnoreCase("DM") == 0)
                	rc[2] = true;
                else if(dataset.compareToIgnoreCase("ET") == 0)
                	rc[3] = true;
                else if (dataset.equalsIgnoreCase("INFOOBJECTS"))
                    rc[4] = true;
            }
        } finally {
            // The result set is closed even when a submit throws, and the exception still
            // propagates.
            R3SDUtil.closeResultSet( resultSet );
        }
        return rc;
    }
	
	/* (non-Javadoc)
	 * @see com.ralnoro.sap.shared.dal.ISAPDetailDataAccessLayer#getSAPMacroVariables()
	 */
	public String[] getSAPMacroVariables() throws WsAppServerFailException, 
	                            WsAppServerCodeException, SQLException
    {
		// The slots stay null if work.temp2 has no row.
		String rc[] = new String[4];
		
		StringBuffer buf = new StringBuffer(300);
		// A one-row data step resolves the four macro variables into work.temp2 so that SQL can
		// read their values.
		buf.append("\n")
		   .append("data work.temp2;\n")
		   .append("   sysid    = \"&SYSR3_SISYSID\";\n")
		   .append("   bw       = \"&SYSR3_SIBW\";\n")
		   .append("   language = \"&SYSR3_SILANG\";\n")
		   .append("   chartype = \"&SYSR3_SICHRTYP\";\n")
		   .append("run ;\n");
		
		String stmt = buf.toString();
		
		MVAResultSet resultSet = null;
		
		try {
			m_server.submitSASCode( stmt );
			
			String sStmt = "select sysid, bw, language, chartype from work.temp2";
			Workspace.getDefaultLogger().debug( sStmt );
			resultSet = m_server.submitSQLStatement( sStmt );
			// Only the first row is read.
			if(resultSet.next()) {
				rc[0] = resultSet.getString("SYSID").trim();
				rc[1] = resultSet.getString("BW").trim();
				rc[2] = resultSet.getString("LANGUAGE").trim();
				rc[3] = resultSet.getString("CHARTYPE").trim();
			}
		} finally {
			R3SDUtil.closeResultSet(resultSet);
		}
		return rc;
	}
	
	
	/**
	 * A null file writes nothing. I/O failures go to the messages window at level 1 and are not
	 * thrown.
	 */
	protected void writeCodeFile( File file, String code ) {
		try {
			if( file != null ) {
				PrintWriter writer = new PrintWriter(new FileOutputStream( file, false ));
				int start = 0;
				int end = 0;
				// Each segment up to a '\n' is written followed by println, so line breaks become
				// the platform separator. Example: "a\nb" writes two lines. "a\n" writes one,
				// because start reaches the length and the loop ends. An empty code string leaves
				// an empty file.
				while( start < code.length()) {
					end = code.indexOf( '\n', start);
					if( end < 0 ) { 
						end = code.length();
					}
					writer.write( code, start, end-start);
					writer.println();
					
					// Skips past the '\n' that was just consumed.
					start = end + 1;
				}
				// checkError flushes first. A failure of the close itself is not reported.
				boolean failed = writer.checkError();
				writer.close();
				if( failed ) {
					throw new IOException( "Error writing " + file.getPath() );
				}
			}
		} catch( IOException e ) {
			// Also catches a FileOutputStream that cannot be opened, such as one on an unwritable
			// path.
			Workspace.getWorkspace().getMessagesWindow().addMessage( 
	                new StringBuffer().append("Unable to write SAS code to file: ")
	                											.append(e.toString()).toString(), 1);
		}
	}
}

package com.ralnoro.iquery.execution2;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryAdminInterface;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.connection.Server;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class opens a connection described by a ConnectionInterface using
 * the IOM/bridge connection to the SAS Workspace Server.
 * 
 */
public class AppServerConnection 
    {
    private String _host;
    private String _port;
    private String _userid;
    private String _password;

    /**
     * The following objects are used for for the AppServer connection to
     * SAS.  They are retained for this purpose and may be released when
     * the connection is closed.
     */
    Server                      server;
    ConnectionFactoryConfiguration    cxfConfig;
    ConnectionFactoryInterface        cxf;
    ConnectionFactoryAdminInterface   admin;
    PrintWriter                 logWriter;
    com.ralnoro.services.connection.ConnectionInterface cx;
    StringSeqHolder 			logLines	= new StringSeqHolder();
    StringSeqHolder				listLines	= new StringSeqHolder();
    
	/**
	 * Collection of Library Assignments.
	 */
	private HashMap _libnameMap	= null;

    /**
     * The IWorkspace object which serves as the root object
     * to the SAS server.
     */
    IWorkspace iWorkspace;

	/**
	 * Is Debug enabled.
	 */
	private boolean _debug = false;

    /**
     * Prepare a connection to SAS using a connection to the
     * SAS Workspace Server.
     *
     * @param connInfo the host, port, userid, password and
     *                 library assignments of the connection
     */
    public AppServerConnection(ConnectionInterface connInfo)
    throws ExecutionException
    	{
        // Only the values are stored here; nothing connects until connect(). The constructor still
        // fails if the JDBC driver class cannot be found.
        _host = connInfo.getHost();
        _port = connInfo.getPort();
        _userid = connInfo.getUserid();
        _password = connInfo.getPassword();
        
        _libnameMap	= connInfo.getLibnameMap();
        
    	_debug	= Logger.isDebugEnabled(this);

		// Have the SAS/Connect/IOM JDBC Driver Loaded
		loadJDBCDriver();
    	}
    	

    /**
     * This method is called during construction to ensure
     * the SAS/Connect/IOM JDBC Driver is loaded.
     */
    private void loadJDBCDriver() throws ExecutionException
    	{
		// Class.forName initialises the driver class, which by the JDBC convention registers it
		// with DriverManager.
		String 	driverString 	= "com.ralnoro.rio.MVADriver";

        try 
        	{
        	// Find and load the JDBC Driver for Connect
			Class.forName(driverString);
			}
        catch (ClassNotFoundException ex) 
        	{
            throw new ExecutionException(ex, IQDataServicesResourceBundle.getStringResource("AppServerConnection.loadJDBCDriver.ClassNotFoundException.txt"));
        	}
    	}

    /**
     * Get the UserId for this connection.
     * @return the UserId
     */
    public String getUserid() throws ExecutionException {
        return _userid;
    }

    /**
     * Get the Host name for this connection.
     * @return the Host name
     */
    public String getHost() throws ExecutionException {
        return _host;
    }

    /**
     * Get the Port for this connection.
     * @return the Port
     */
    public String getPort() throws ExecutionException {
        return _port;
    }

    /**
     * Get the Password for this connection.
     * @return the Password
     */
    public String getPassword() throws ExecutionException {
        return _password;
    }

    /**
     * Connect to the Workspace Server and assign the libraries.
     */
    public void connect() throws ExecutionException {
		try 
			{
            /* For IOM/bridge, use the Workspace Server's "Bridge Connection Factory Class ID":  */ 
            String ClassFactoryID = "440196d4-90f0-11d0-9f41-00a024bb830c";

			// A port that is not an integer throws NumberFormatException. The catch below wraps it
			// with the host name like any other connect failure.
			int port = Integer.parseInt(_port);

			// The steps must run in this order. Each object is built from the previous one, and
			// assignLibnames needs iWorkspace already set. A libname failure is wrapped again with
			// the connect message.
			server = new BridgeServer(ClassFactoryID, _host, port);

            // Get a configuration that describes the connection
            cxfConfig = new ManualConnectionFactoryConfiguration(server);
        
            // Use the factory manager to look up a connection factory
            cxf = ConnectionFactoryManager.getConnectionFactory(cxfConfig);
        
            // Get a connection to the Workspace Server.
            cx = cxf.getConnection(_userid, _password);
                     	
            /*    Use the narrow operation to get the IWorkspace    */
            iWorkspace = IWorkspaceHelper.narrow(cx.getObject());

			// Assign any necessary Libnames
			assignLibnames();
			}
		catch(Exception e)
			{
            throw new ExecutionException(e, IQDataServicesResourceBundle.getMessageString("AppServerConnection.connect.Exception.fmt.txt", new Object [] {_host}));
			}
    	}

	/**
	 * Assign Libnames.
	 */
	private void assignLibnames()
	throws ExecutionException
		{
		// A null map means no libraries are assigned. HashMap gives no defined order, so
		// statements must not depend on one another.
		if(_libnameMap == null) return;

		Iterator iter	= _libnameMap.keySet().iterator();

		String key;
		LibnameInterface li;
		String libName;

		while(iter.hasNext())
			{
			key	= (String)iter.next();

			li	= (LibnameInterface)_libnameMap.get(key);
			
			libName	= li.getStatement();

			ILanguageService languageService	= iWorkspace.LanguageService();
			
			try
				{
				// Synchronous mode makes Submit return only after the statement has run, so a
				// later statement sees the library.
				languageService.Async(false);
				languageService.Submit(libName);

				if(_debug)
					{
					Logger.debug("=====> " + libName + " <===== is assigned.", this);
					}
				}

			catch(Exception e)
				{
				throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("AppServerConnection.assignLibnames.Exception.txt"));
				}
			}	
		}
	
    /**
     * Close the workspace and release the connection.
     */
    public void close() {

        // Closing without a workspace or connection does nothing. A GenericError from Close is swallowed so that
        // the connection below is still released.
        if(iWorkspace == null && cx == null) return;

        try {
            
            // attempt to close the workspace
            if(iWorkspace != null) iWorkspace.Close();
        } 
        catch(com.ralnoro.iom.SASIOMDefs.GenericError ge) {
        }
        
        iWorkspace = null;

        // release the IOM connection to the workspace server
        if(cx != null) {
            cx.close();
            cx = null;
        }
        }

    /**
     * This method is used to submit SAS Code to the SAS Object
     * Server by invoking the SAS Workspace Server's Language
     * Service Interface.
     *
     * @param sasCode the SAS Language with embedded LF characters
     */
    public void submitSASCode(String sasCode)
    throws ExecutionException {

        // A workspace must exist, either from connect() or from setWorkspace.
        if(iWorkspace == null) {
            throw new ExecutionException(IQDataServicesResourceBundle.getMessageString("AppServerConnection.submitSASCode.NoWorkspace.fmt.txt", new Object [] {_host}));
            }

        ILanguageService languageService	= iWorkspace.LanguageService();

        try
        	{
            languageService.Async(false);
            languageService.Submit(sasCode);
            
            // Retrieve the Log and List Lines from the Language Service
            CarriageControlSeqHolder ccLines = new CarriageControlSeqHolder();
            LineTypeSeqHolder lineTypes = new LineTypeSeqHolder();
            // Integer.MAX_VALUE asks for every pending line. The holders are overwritten on each
            // submit, so getLogLines and getListLines return only the latest run. The
            // carriage-control and line-type holders are shared by both calls and discarded.
            languageService.FlushLogLines(Integer.MAX_VALUE, ccLines, lineTypes, logLines);
            languageService.FlushListLines(Integer.MAX_VALUE, ccLines, lineTypes, listLines);
        	}
        catch(GenericError ge)
        	{
            throw new ExecutionException(ge, IQDataServicesResourceBundle.getStringResource("AppServerConnection.submitSASCode.GenericError.txt"));
        	}

		// The debug flag is read once in the constructor, so a later change of log level is not
		// seen here.
		if(_debug)
			{
			int i;

			String[] aLogLines = logLines.value;

			for (i = 0; i < aLogLines.length; i++)
				{
				Logger.debug(aLogLines[i], this);
				}

			String[] aListLines = listLines.value;

			for (i = 0; i < aListLines.length; i++)
				{
				Logger.debug(aListLines[i], this);
				}	
			}
    	}

	/**
	 * Returns the most recent Log Lines captured.
	 */
	public String[] getLogLines()
		{
		return logLines.value;
		}

	/**
	 * Returns the most recent List/Output Lines captured.
	 */
	public String[] getListLines()
		{
		return listLines.value;
		}

    /**
     * Get the workspace associated with this
     * connection.
     *
     * @return the workspace
     */
    public IWorkspace getWorkspace() {
        return iWorkspace;
    }

    /**
     * Set the workspace associated with this connection.
     *
     * @param workspace the workspace
     */
    public void setWorkspace(IWorkspace workspace) {
        iWorkspace = workspace;
    }
}

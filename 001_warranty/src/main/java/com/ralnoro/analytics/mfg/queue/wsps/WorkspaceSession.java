package com.ralnoro.analytics.mfg.queue.wsps;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A session on the compute (workspace) server: code submitted through it runs there and its
 * log comes back. The server is queue.workspace.host [localhost] : queue.workspace.port [8591],
 * logged on to as the system user.
 */
public class WorkspaceSession {

	/** Class id of the workspace server's bridge connection factory. */
	private static final String WORKSPACE_CLASS_FACTORY_ID = "440196d4-90f0-11d0-9f41-00a024bb830c";

	private ConnectionInterface _connection;
	private IWorkspace _workspace;

	/**
	 * Connects to the compute server.
	 */
	public WorkspaceSession() throws QueuingException {
		Properties props = AppCon.getQueueConfig().getRawProperties();
		String host = props.getProperty("queue.workspace.host", "localhost");
		String port = props.getProperty("queue.workspace.port", "8591");
		try {
			BridgeServer server = new BridgeServer(WORKSPACE_CLASS_FACTORY_ID, host, Integer.parseInt(port.trim()));
			ConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(server);
			ConnectionFactoryInterface cxf = ConnectionFactoryManager.getConnectionFactory(cxfConfig);
			_connection = cxf.getConnection(AppCon.getQueueConfig().getSystemUserLoginId(), AppCon.getQueueConfig().getSystemUserLoginPassword());
			_workspace = IWorkspaceHelper.narrow(_connection.getObject());
		} catch (Exception e) {
			close();
			AppCon.getQueueManager().registerServerConnectionError("Compute server " + host + ":" + port + ": " + e.getMessage());
			throw new QueuingException("Failed to connect to the compute server at " + host + ":" + port, e);
		}
		if (_workspace == null) {
			close();
			throw new QueuingException("The server at " + host + ":" + port + " is no compute server");
		}
	}

	public IWorkspace getWorkspace() {
		return _workspace;
	}

	/**
	 * Runs the code and waits for it to end.
	 *
	 * @return the lines the code wrote to the log
	 */
	public List<String> submit(String code) throws QueuingException {
		try {
			ILanguageService languageService = _workspace.LanguageService();
			languageService.Async(false);
			languageService.Submit(code);
			List<String> log = new ArrayList<String>();
			StringSeqHolder lines = new StringSeqHolder();
			languageService.FlushLogLines(Integer.MAX_VALUE, new CarriageControlSeqHolder(), new LineTypeSeqHolder(), lines);
			if (lines.value != null) {
				log.addAll(Arrays.asList(lines.value));
			}
			return log;
		} catch (Exception e) {
			throw new QueuingException("Failed to run code on the compute server", e);
		}
	}

	/**
	 * Ends the session.
	 */
	public void close() {
		try {
			if (_workspace != null) {
				_workspace.Close();
			}
		} catch (Exception e) {
			// the connection is released below in any case
		}
		_workspace = null;
		if (_connection != null) {
			_connection.close();
			_connection = null;
		}
	}
}

/* Stand-in for the vendor platform's stored process service object: runs the stored process's code on a compute server stand-in and hands back a completed status and its log (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.Server;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StoredProcessService implements StoredProcess2Interface {
	private static final int COMPLETED = 3;
	private static final int MAX_MACRO_VALUE = 65534;

	private final StoredProcess storedProcess;
	private final SessionContextInterface session;
	private PromptValuesInterface values;

	StoredProcessService(StoredProcess storedProcess, SessionContextInterface session) {
		this.storedProcess = storedProcess;
		this.session = session;
	}

	public String getName() throws RemoteException {
		return storedProcess.getName();
	}

	public LogicalServerInterface getServer() throws RemoteException {
		try {
			return storedProcess.getServer();
		} catch (ServiceException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public AttributeDescriptorInterface[] getParameters() throws ServiceException, RemoteException {
		List<AttributeDescriptorInterface> parameters = new ArrayList<AttributeDescriptorInterface>();
		for (Map.Entry<String, String> p : storedProcess.getParameterDefaults().entrySet()) {
			AttributeDescriptor descriptor = new AttributeDescriptor(p.getKey());
			descriptor.setDefault(p.getValue());
			parameters.add(descriptor);
		}
		return parameters.toArray(new AttributeDescriptorInterface[0]);
	}

	public synchronized PromptValuesInterface getPromptValues() throws ServiceException, RemoteException {
		if (values == null) {
			values = storedProcess.getPromptValues();
		}
		return values;
	}

	public synchronized void setParameterValues(PromptValuesInterface values) {
		this.values = values;
	}

	/** The code run: a %LET of each parameter value (no semicolons or line breaks), then the stored process's code. */
	private String code() throws ServiceException, RemoteException, ExecutionException {
		String source = storedProcess.getSourceCode();
		if (source == null) {
			throw new ExecutionException("The stored process " + getName() + " has no source code");
		}
		StringBuilder code = new StringBuilder();
		for (Map.Entry<Object, Object> value : getPromptValues().getPromptValues().entrySet()) {
			String text = value.getValue() == null ? "" : String.valueOf(value.getValue());
			if (!String.valueOf(value.getKey()).matches("[A-Za-z_][A-Za-z0-9_]{0,31}") || text.length() > MAX_MACRO_VALUE
				|| text.matches("(?s).*[;\\r\\n].*")) {
				throw new ExecutionException("Not a valid parameter value of " + getName() + ": " + value.getKey());
			}
			code.append("%let ").append(value.getKey()).append('=').append(text).append(";\n");
		}
		return code.append(source).append('\n').toString();
	}

	public Execution2Interface execute(boolean wait, Map outputs, boolean async, ConnectionInterface connection)
		throws ExecutionException, RemoteException {
		String code;
		try {
			code = code();
		} catch (ServiceException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		ConnectionInterface own = null;
		try {
			if (connection == null) {
				LogicalServerInterface server = getServer();
				own = ConnectionFactoryManager.connect(new com.ralnoro.services.connection.BridgeServer(Server.WORKSPACE_CLASS_ID,
					"localhost", 8591), server == null ? getName() : server.getName(), session.getUserContext().getName());
			}
			IWorkspace workspace = IWorkspaceHelper.narrow((connection != null ? connection : own).getObject());
			if (workspace == null) {
				throw new ExecutionException("The connection of " + getName() + " is not to a compute server");
			}
			ILanguageService language = workspace.LanguageService();
			language.Submit(code);
			StringSeqHolder lines = new StringSeqHolder();
			LineTypeSeqHolder types = new LineTypeSeqHolder();
			language.FlushLogLines(Integer.MAX_VALUE, new CarriageControlSeqHolder(), types, lines);
			return new Execution(workspace.UniqueIdentifier(), lines.value, types.value);
		} catch (GenericError e) {
			throw new ExecutionException("The stored process " + getName() + " could not run: " + e.getMessage(), e);
		} finally {
			if (own != null) {
				own.close();
			}
		}
	}

	/** A finished run: completed, with its log. */
	private static final class Execution implements Execution2Interface {
		private final String sessionId;
		private final List<String> log = new ArrayList<String>();
		private final int conditionCode;
		private int read;

		Execution(String sessionId, String[] lines, LineType[] types) {
			this.sessionId = sessionId;
			int code = 0;
			for (int i = 0; lines != null && i < lines.length; i++) {
				log.add(lines[i]);
				LineType type = types != null && i < types.length ? types[i] : null;
				if (type == LineType.LineTypeError || type == null && lines[i].startsWith("ERROR")) {
					code = 8;
				} else if ((type == LineType.LineTypeWarning || type == null && lines[i].startsWith("WARNING")) && code < 4) {
					code = 4;
				}
			}
			this.conditionCode = code;
		}

		public int getStatus() {
			return COMPLETED;
		}

		public int getSASConditionCode() {
			return conditionCode;
		}

		public ExecutionException[] getExceptions() {
			return new ExecutionException[0];
		}

		public String getSessionID() {
			return sessionId;
		}

		public synchronized String readSASLog(int format, int numLines) {
			int end = numLines < 0 ? log.size() : Math.min(log.size(), read + numLines);
			StringBuilder text = new StringBuilder();
			for (; read < end; read++) {
				String line = log.get(read);
				if (format == 2) {
					line = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					line = line.startsWith("ERROR") ? "<font color=red>" + line + "</font>"
						: line.startsWith("WARNING") ? "<em><font color=green>" + line + "</font></em>"
						: line.startsWith("NOTE") ? "<font color=blue>" + line + "</font>" : line;
				}
				text.append(line).append(format == 2 ? "<br>\n" : "\n");
			}
			return text.toString();
		}

		public void destroy() {
			synchronized (this) {
				log.clear();
				read = 0;
			}
		}
	}
}

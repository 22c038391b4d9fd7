/* Stand-in for the vendor's compute (workspace) server: LanguageService, takes code, runs its steps (CodeRunner) and keeps the log and listing. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControl;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineType;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASEvents._ILanguageEvents_1_1ImplBase.EventRequest;
import com.ralnoro.iom.SASIOMDefs.CP_ID;
import com.ralnoro.iom.SASIOMDefs.ConnectionPoint;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.IntHolder;

public class LanguageService extends ServerObject implements ILanguageService, ConnectionPointContainer {
	private final Workspace _workspace;
	private final List<String[]> _log = new ArrayList<String[]>();
	private final List<String[]> _list = new ArrayList<String[]>();
	private final Map<Integer, org.omg.CORBA.Object> _sinks = new LinkedHashMap<Integer, org.omg.CORBA.Object>();
	private final ConnectionPoint _events = new Events();
	private int _nextCookie = 1;
	private int _lineNumber;
	private boolean _async;
	private boolean _suspendOnError;

	LanguageService(Workspace workspace) {
		_workspace = workspace;
	}

	public IWorkspace Parent() { return _workspace; }

	public boolean Async() { return _async; }

	public void Async(boolean value) { _async = value; }

	public boolean SuspendOnError() { return _suspendOnError; }

	public void SuspendOnError(boolean value) { _suspendOnError = value; }

	/**
	 * Echoes the code into the log, runs it (CodeRunner) and, when listeners are advised,
	 * sends them the events of each step and SubmitComplete with the return code.
	 */
	public void Submit(String statements) throws GenericError {
		List<Object[]> events = new ArrayList<Object[]>();
		synchronized (this) {
			for (String line : statements.split("\r?\n", -1)) {
				log(LineType.LineTypeSource, String.format("%-11d%s", ++_lineNumber, line));
			}
			// The code always runs to its end before Submit returns, whatever Async holds, and
			// listeners get their events only afterwards; the real service returns at once when
			// asynchronous.
			int rc = new CodeRunner(_workspace, this, events).run(statements);
			events.add(new Object[] { "SubmitComplete", Integer.valueOf(rc) });
		}
		for (Object[] event : events) {
			for (org.omg.CORBA.Object sink : sinks()) {
				if (sink instanceof DynamicImplementation) {
					((DynamicImplementation) sink).invoke(new EventRequest((String) event[0], event[1]));
				}
			}
		}
	}

	private synchronized List<org.omg.CORBA.Object> sinks() { return new ArrayList<org.omg.CORBA.Object>(_sinks.values()); }

	synchronized void log(LineType type, String line) { _log.add(new String[] { type.name(), line }); }

	synchronized void list(String line) { _list.add(new String[] { LineType.LineTypeNormal.name(), line }); }

	/** Nothing runs between calls, so there is nothing to cancel. */
	public void Cancel() throws GenericError {}

	public void Reset() throws GenericError {}

	/**
	 * Empty here, and SuspendOnError is only stored, so nothing is ever suspended; in the real
	 * service Continue resumes after an error suspends processing.
	 */
	public void Continue() throws GenericError {}

	public synchronized void ResetLogLineNumbers() throws GenericError { _lineNumber = 0; }

	public void FlushLogLines(int numLinesRequested, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes, StringSeqHolder lines) throws GenericError {
		flush(_log, numLinesRequested, carriageControls, lineTypes, lines);
	}

	public void FlushListLines(int numLinesRequested, CarriageControlSeqHolder carriageControls, LineTypeSeqHolder lineTypes, StringSeqHolder lines) throws GenericError {
		flush(_list, numLinesRequested, carriageControls, lineTypes, lines);
	}

	private synchronized void flush(List<String[]> from, int max, CarriageControlSeqHolder cc, LineTypeSeqHolder lt, StringSeqHolder lines) {
		int n = Math.max(0, Math.min(max, from.size()));
		cc.value = new CarriageControl[n];
		lt.value = new LineType[n];
		lines.value = new String[n];
		for (int i = 0; i < n; i++) {
			String[] l = from.remove(0);
			// Every line gets normal carriage control in this stub, unlike the real listing, which
			// also marks new pages.
			cc.value[i] = CarriageControl.CarriageControlNormal;
			lt.value[i] = LineType.valueOf(l[0]);
			lines.value[i] = l[1];
		}
	}

	/** The one connection point: the language events. */
	public void FindConnectionPoint(CP_ID id, ConnectionPointHolder point) {
		point.value = _events;
	}

	private final class Events extends org.omg.CORBA.LocalObject implements ConnectionPoint {
		public void Advise(org.omg.CORBA.Object sink, IntHolder cookie) {
			synchronized (LanguageService.this) {
				cookie.value = _nextCookie++;
				_sinks.put(Integer.valueOf(cookie.value), sink);
			}
		}

		public void Unadvise(int cookie) {
			synchronized (LanguageService.this) {
				if (_sinks.remove(Integer.valueOf(cookie)) == null) throw new org.omg.CORBA.BAD_PARAM("No listener " + cookie);
			}
		}
	}
}

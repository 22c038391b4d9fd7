package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class used for telling all QueryConnectors registered with a session to
 * close their result sets. Errors while closing are thrown to the caller.
 */
public class SessionQueryConnectorsManager {
	
	private static final String QUERYCONNECTORS_ATTRIBUTE_KEY = "com.ralnoro.iquery.dataretrieval.QueryConnectorsForSession";
	
	public static void registerQueryConnector(QueryConnector qc, SessionContextInterface session) throws DataRetrievalException {
		List references = fetchQueryConnectorReferenceList(session);
		synchronized (references) {
			if (!containsReferenceTo(references, qc))
				references.add(new WeakReference(qc));
		}
	}
	
	private static boolean containsReferenceTo(List references, QueryConnector qc) {
		Iterator iter = references.iterator();
		while (iter.hasNext()) {
			WeakReference reference = (WeakReference)iter.next();
			if (qc.equals(reference.get()))
				return true; 
		}
		
		return false;
	}
	
	private static List fetchQueryConnectorReferenceList(SessionContextInterface session) throws DataRetrievalException {
		QueryConnectorsWrapper qcWrapper;
		
		try {
			synchronized (SessionQueryConnectorsManager.class) {
				qcWrapper = (QueryConnectorsWrapper)session.getAttribute(QUERYCONNECTORS_ATTRIBUTE_KEY);
				
				// The wrapper is created and stored in the session on first use, so all callers for
				// one session share one list.
				if (qcWrapper == null) {
					qcWrapper = new QueryConnectorsWrapper();
					session.setAttribute(QUERYCONNECTORS_ATTRIBUTE_KEY, qcWrapper);
				}
			}
		} catch (RemoteException re) {
			throw new DataRetrievalException(re, re.getMessage());
		}
		
		return qcWrapper.getQueryConnectorReferenceList();
	}
	
	/**
	 * Removes the connector (and connectors no longer in use) from the session's list; without a
	 * session there is nothing to remove.
	 */
	public static void unRegisterQueryConnector(QueryConnector qc, SessionContextInterface session) throws DataRetrievalException {
		if (session == null)
			return;
		List references = fetchQueryConnectorReferenceList(session);
		synchronized (references) {
			Iterator iter = references.iterator();
			while (iter.hasNext()) {
				Object referent = ((WeakReference)iter.next()).get();
				if (referent == null || referent.equals(qc))
					iter.remove();
			}
		}
	}
	
	public static void closeAll(SessionContextInterface session, int options) throws DataRetrievalException, ExecutionException {
		List references = fetchQueryConnectorReferenceList(session);
		synchronized (references) {
			Iterator iter = references.iterator();
			
			while (iter.hasNext()) {
				WeakReference reference = (WeakReference)iter.next();
				QueryConnector qc = (QueryConnector)reference.get();
				if (qc == null)
					iter.remove();
				else
	            	qc.closeResources(session, options & QueryConnector.CloseOptions.ALL_RESULTSET_OPTIONS);	
			}
		}
	}
	

	/*
	 * The connector references are not serialized; a deserialized wrapper
	 * starts with an empty list.
	 */
	static class QueryConnectorsWrapper implements Serializable {
		List _queryConnectorList;
		
		QueryConnectorsWrapper() {
			init();
		}
		
		private void init() {
			// The list is wrapped as a synchronized list; callers hold its lock while they iterate
			// over it.
			_queryConnectorList = Collections.synchronizedList(new ArrayList());
		}
		
		List getQueryConnectorReferenceList() {
			return _queryConnectorList;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			// WeakReference is not Serializable, so the list is not written. A single byte is
			// written instead, and readObject reads it back and discards it.
			out.writeByte(42);
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.readByte();
			// A deserialized session therefore starts with no registered connectors.
			init();
		}
	}
}

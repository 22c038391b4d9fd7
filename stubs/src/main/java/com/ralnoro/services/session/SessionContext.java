/* Stand-in for the vendor platform's session context implementation (see README, "Stand-ins"). Not a vendor class name. */
package com.ralnoro.services.session;

import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.logging.LoggingService;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class SessionContext implements SessionContextInterface {
	private final UserContextInterface userContext;
	private final String entityKey = "SessionContext:" + UUID.randomUUID();
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final ReentrantLock lock = new ReentrantLock();
	private volatile boolean destroyed;

	SessionContext(UserContextInterface userContext) {
		this.userContext = userContext;
	}

	private void checkAlive() {
		if (destroyed) {
			throw new IllegalStateException("The session " + entityKey + " is destroyed");
		}
	}

	public UserContextInterface getUserContext() {
		return userContext;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public synchronized Object getAttribute(String name) {
		checkAlive();
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) throws RemoteException {
		Object old;
		synchronized (this) {
			checkAlive();
			old = value == null ? attributes.remove(name) : attributes.put(name, value);
		}
		if (old != null && old != value) {
			notifyRemoved(old);
		}
	}

	public void removeAttribute(String name) throws RemoteException {
		Object old;
		synchronized (this) {
			checkAlive();
			old = attributes.remove(name);
		}
		if (old != null) {
			notifyRemoved(old);
		}
	}

	private void notifyRemoved(Object value) throws RemoteException {
		if (value instanceof RemoteSessionContextStateChangedListener) {
			((RemoteSessionContextStateChangedListener) value).contextStateChanged(
				new SessionContextStateChangedEvent(this, SessionContextStateChangedEvent.OBJECT_REMOVED));
		}
	}

	public Object lock(String ownerName) {
		checkAlive();
		lock.lock();
		return lock;
	}

	public void unlock(Object lockObject) {
		if (lockObject != lock) {
			throw new IllegalArgumentException("Not a lock of this session: " + lockObject);
		}
		lock.unlock();
	}

	public boolean isDestroyPending() {
		return destroyed;
	}

	public LoggerInterface getLogger() {
		return LoggingService.getDefault().getLogger("com.ralnoro.services.session.SessionService");
	}

	/** Ends the session: the listeners among the attributes are told, then the attributes are dropped. */
	public void destroy() throws RemoteException {
		List<Object> values;
		synchronized (this) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			values = new ArrayList<Object>(attributes.values());
			attributes.clear();
		}
		for (Object value : values) {
			if (value instanceof RemoteSessionContextStateChangedListener) {
				((RemoteSessionContextStateChangedListener) value).contextStateChanged(
					new SessionContextStateChangedEvent(this, SessionContextStateChangedEvent.SESSION_CONTEXT_DESTROYED));
			}
		}
	}

	@Override
	public String toString() {
		return entityKey + "[" + userContext + "]";
	}
}

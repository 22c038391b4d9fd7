/*
 * Keeps one message queue per client session, keyed by session id, so server code can post
 * messages to a session, to a user's session or to every session while clients poll for what is
 * pending. getMessages takes and clears a session's pending messages; when there are none it waits
 * on the shared map, up to a configured time, and tries again. broadcastEvent wakes those waiting
 * pollers. All map access locks clientQueues, which also serves as the wait/notify monitor. A
 * queue idle longer than expiryMinutes is dropped when a message is next sent to it, and only
 * reading a queue refreshes its idle clock.
 */
package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteCallBackInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.event.client.MessageInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoteCallBackImpl implements RemoteCallBackInterface {

	private static Logger logger = Logger.getLogger(RemoteCallBackImpl.class.getName());
	/**
	 * Static, so it is shared by every instance; it stays 30 until initializeConfigProperties
	 * reads the configured value.
	 */
	private static int expiryMinutes = 30;

	private Map<String, ClientQueue> clientQueues = new HashMap<String, ClientQueue>();

	public static void initializeConfigProperties() {
		expiryMinutes = Configuration.EVENTS_SESSION_QUEUE_EXPIRE_AFTER_MINUTES.getNumericValue();
	}

	/**
	 * A second call for the same session id replaces the existing queue, and any messages still
	 * waiting in it are lost.
	 */
	public void createClientQueue(String sessionId, String userUniqueName) {
		synchronized (clientQueues) {
			ClientQueue queue = new ClientQueue(sessionId, userUniqueName);
			clientQueues.put(sessionId, queue);
		}
	}

	public void destroyClientQueue(String sessionId) {
		removeClientQueue(sessionId);
	}
	
	/**
	 * Retrieve messages for the named session identifier
	 * @param sessionId
	 * @return list of messages
	 * @throws WarrantyException
	 */
	public List<MessageInterface> getMessages(String sessionId) throws WarrantyException {
		
		long sleepMillis = Configuration.EVENTS_LOOP_SLEEP_MILLIS.getNumericValue();
		int shortPollingRetryMax = Configuration.EVENTS_LOOP_SHORT_POLLING_RETRIES.getNumericValue();
		// The value is clamped to at least 1, and the loop runs while count <= max, so there are
		// max+1 reads. For example, with sleep 500 ms and max 3, an idle session is read 4 times
		// and the call can block about 2 seconds.
		if (shortPollingRetryMax < 1) {
			shortPollingRetryMax = 1;
		}
		int shortPollingRetryCount = 0;
		List<MessageInterface> events = null;
		// Short polling with a limited number of retries.
		while (events == null && shortPollingRetryCount <= shortPollingRetryMax) {
			synchronized (this.clientQueues) {
				try {
					ClientQueue q = clientQueues.get(sessionId);
					if(q != null){
						events = q.getEvents();
					}
				} catch (Exception e) {
					logger.error(e);
					e.printStackTrace();
				}
				if (events == null) {
					shortPollingRetryCount++;
					try {
						// wait releases the map lock so broadcastEvent can add messages and
						// notifyAll. An interrupt is swallowed and the loop keeps counting
						// retries.
						this.clientQueues.wait(sleepMillis);
					} catch (InterruptedException ie) {
					}
					catch (Exception e) {
						logger.error(e);
						e.printStackTrace();
					}
				}
			}
		}
		// Null rather than an empty list means nothing arrived within the retries; an unknown
		// session id also ends here.
		return events;
	}
	
	/**
	 * Re-directs the message to the session that's registered to respond to the named user
	 * @param sessionId
	 * @param userUniqueName
	 * @param mi
	 */
	public void fireCallBackEvent(String sessionId, String userUniqueName, MessageInterface mi) {
		synchronized (this.clientQueues) {
		// The target queue is found in this order: by exact session id, then by user name as
		// described below.
		ClientQueue clientQueue = this.clientQueues.get(sessionId);
		if (clientQueue == null) {
			String systemUserId = AppCon.getQueueConfig().getSystemUserLoginId();
			// This is a case-insensitive substring test, so the user "admin" matches the system
			// login "sysadmin". A match copies the message into every queue without any expiry
			// check, and clientQueue stays null, so nothing else is added.
			if (systemUserId.toUpperCase().indexOf(userUniqueName.toUpperCase()) != -1) {
				Iterator<ClientQueue> queues = clientQueues.values().iterator();
				while (queues.hasNext()) {
					ClientQueue q = queues.next();
					q.addMessage(mi);
				}
			}else{
				Iterator<ClientQueue> queues = clientQueues.values().iterator();
				while (queues.hasNext()) {
					ClientQueue q = queues.next();
					if(q.getUserUniqueName().equalsIgnoreCase(userUniqueName)){
						// If the user has several sessions, the last one met in the map's
						// iteration order gets the message.
						sessionId = q.getId();
						clientQueue = this.clientQueues.get(sessionId);
					}
				}				
			}
		}
		// An expired queue is removed by the test itself, and the message is dropped.
		if(clientQueue != null && !testQueueForExpiry(clientQueue)){
				clientQueue.addMessage(mi);
		}
		}
	}
	
	/**
	 * Broadcast the message to all sessions.
	 * 
	 * @param mi
	 */
	public void broadcastEvent(MessageInterface mi) {
		synchronized (this.clientQueues) {
			try {
				// iterate over a copy since expired queues are removed from the map
				Iterator<ClientQueue> itr = new ArrayList<ClientQueue>(clientQueues.values()).iterator();
				while (itr.hasNext()) {
					ClientQueue q = itr.next();
					if (!testQueueForExpiry(q)) {
						q.addMessage(mi);
					}
				}
				this.clientQueues.notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Remove the queue if it has not been accessed within the expiry period.
	 * 
	 * @param q
	 * @return true if the queue has expired
	 */
	private boolean testQueueForExpiry(ClientQueue q) {
		boolean expired = false;
		long now = System.currentTimeMillis();
		// Example: with expiryMinutes 30 the limit is 1,800,000 ms, so a queue unread for 31
		// minutes expires.
		long quiessentTime = now - q.getLastAccessed();
		if (quiessentTime > 60000 * expiryMinutes) {
			expired = true;
			// removeClientQueue takes the same monitor again; this works because Java monitors are
			// reentrant.
			removeClientQueue(q.getId());
		}
		return expired;
	}

	private void removeClientQueue(String sessionId) {
		synchronized (this.clientQueues) {
			ClientQueue q = this.clientQueues.get(sessionId);
			if (q != null) {
				this.clientQueues.remove(sessionId);
			}
		}
	}

	private class ClientQueue {

		private String id;
		private String userUniqueName;
		/**
		 * This starts at creation time. getEvents refreshes it, but addMessage does not, so a
		 * queue that is written to but never read still expires.
		 */
		private long lastAccessed = System.currentTimeMillis();
		private List<MessageInterface> events = new ArrayList<MessageInterface>();

		public ClientQueue(String id, String userUniqueName) {
			this.id = id;
			this.userUniqueName = userUniqueName;
		}

		public String getId() {
			return this.id;
		}

		public String getUserUniqueName() {
			return this.userUniqueName;
		}
		
		public long getLastAccessed() {
			return this.lastAccessed;
		}
		
		public void addMessage(MessageInterface event){
			synchronized (this.events) {
				events.add(event);
			}
		}
		
		/**
		 * This returns a copy and clears the buffer, so each message is handed out once. It
		 * returns null when nothing is pending, and it refreshes the access time in either case.
		 */
		public List<MessageInterface> getEvents() {
			List<MessageInterface> currentEvents = null;
			synchronized (this.events) {
				if(this.events.size() > 0){
					currentEvents = new ArrayList<MessageInterface>();	
					currentEvents.addAll(this.events);
					this.events.clear();
				}
				// touch the queue
				this.lastAccessed = System.currentTimeMillis();
			}
			return currentEvents;
		}
		
	}

}

package com.ralnoro.analytics.mfg.queue.misc;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates identifiers that are unique within this server and across restarts.
 */
public class IDHelper {

	private static final AtomicLong _counter = new AtomicLong();

	protected IDHelper() {
	}

	/**
	 * @return a new unique identifier of upper-case letters and digits
	 */
	public static String generateUniqueInternalIdentifier() {
		long time = System.currentTimeMillis();
		long count = _counter.incrementAndGet() % (36L * 36L * 36L);
		String suffix = Long.toString(count, 36);
		while (suffix.length() < 3) {
			suffix = "0" + suffix;
		}
		return (Long.toString(time, 36) + suffix).toUpperCase();
	}

	/**
	 * Gives the ID the shared flag of the equal ID among the requested ones (when there is one).
	 *
	 * @param id ID of a loaded object
	 * @param requestedIds the IDs the object was requested by; other elements are ignored
	 */
	public static void propogateSharedFlag(ID id, Collection requestedIds) {
		if (id == null || requestedIds == null) {
			return;
		}
		for (Iterator it = requestedIds.iterator(); it.hasNext();) {
			Object requested = it.next();
			if (requested instanceof ID && requested.equals(id)) {
				id.setIsShared(((ID)requested).getIsShared());
				return;
			}
		}
	}

	/**
	 * @return a new unique identifier that starts with the prefix
	 */
	public static String generateUniqueInternalIdentifier(String prefix) {
		return (prefix == null ? "" : prefix) + generateUniqueInternalIdentifier();
	}
}
